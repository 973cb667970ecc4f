/*
 * Releases salary slips for one batch of calculation persons and reports the outcome back through
 * the application cache. call() loads the person rows, then takes one of three paths chosen by
 * operation type and view mode: a first release, a re-release with the current slip view, or a
 * re-release with each person's previous view. Each path loads calculation results and pay details
 * into a ParamObject, builds a per-person structure, encrypts it, and sends it to the remote hspp
 * service. The cache region keyed by recordId holds the key, the cancel flag and the result
 * records. A cancel check runs after the slips are built and before ids are allocated and the
 * remote call is made.
 */
package kd.swc.hscs.business.thread;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.dto.salary.IssueFlowInfoDTO;
import kd.swc.hsbp.common.dto.salary.RepeatSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.SalaryCalTableDTO;
import kd.swc.hsbp.common.dto.salary.SalaryItemInfoDTO;
import kd.swc.hsbp.common.dto.salary.SalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.StructureSalaryDTO;
import kd.swc.hsbp.common.dto.salary.SummaryInfoDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

/**
 * 薪酬核算发放薪资条线程类
 */
public class CalSalaryReleaseThreadTask implements Callable<String> {
    private static final Log log = LogFactory.getLog(CalSalaryReleaseThreadTask.class);
    /**
     * Value of operationType that selects the re-release branch in call(); the value "1" selects
     * first release.
     */
    private static final String RECOVER = "3";
    /**
     * Task type for which the send time comes from getSendTime(), which uses the pay date capped
     * at the current month, instead of the current time.
     */
    private static final String HIS_TAG = "2";
    /**
     * 无效
     */
    private static final String INVALID = "4";
    /**
     * Captured on the creating thread and bound again at the start of call(), because call() runs
     * on a worker thread without this context.
     */
    private RequestContext requestContext;
    /**
     * Calculation person ids handled by this task; the one-argument salarySlipFail reports this
     * whole list as failed.
     */
    private List<Long> calList;
    private CalSalarySlipViewDTO salarySlipViewDTO;
    /**
     * Identifies the release run: it names the cache region, the key and cancel-flag entries, and
     * the record sent in save messages.
     */
    private String recordId;
    private CalTaskInfo calTaskInfo;
    /**
     * Encrypts each person's structure with person-specific keys and each summary with the system
     * key; its encrypt id and secret key id are copied onto the outgoing DTOs.
     */
    private MultiEncryptNewService service;
    private String calBatchId;
    private String operationType;
    /**
     * Maps a salary item's data-precision id to the scale used for numeric values; composeItem
     * uses scale 0 for ids that are absent.
     */
    private Map<Long, Integer> dataprecisionMap;
    private Boolean isUseOldView;
    private Long userId;
    private String key;
    /**
     * 薪资条视图
     */
    private DynamicObject salarySlipView;
    /**
     * Persons skipped in the old-view re-release because no calculation result was found; call()
     * reports them as failed in a separate record after the main result.
     */
    private List<Long> salaryFailList;
    /**
     * 线程发放
     * @param requestContext request
     * @param calList 计算人员id
     * @param salarySlipViewDTO 发放信息
     * @param service 加密服务
     * @param calBatchId 核算批次id
     * @param recordId 记录id
     * @param operationType 操作类型
     * @param taskInfo 任务信息
     * @param dataprecisionMap 薪酬项目精度
     * @param isUseOldView 使用当前薪资条视图还是使用查看历史薪资条视图
     */
    public CalSalaryReleaseThreadTask(RequestContext requestContext, List<Long> calList,
                                      CalSalarySlipViewDTO salarySlipViewDTO, MultiEncryptNewService service,
                                      String calBatchId, String recordId, String operationType,
                                      CalTaskInfo taskInfo, Map<Long, Integer> dataprecisionMap, Boolean isUseOldView) {
        this.requestContext =  requestContext;
        this.calList = calList;
        this.salarySlipViewDTO = salarySlipViewDTO;
        this.calTaskInfo = taskInfo;
        this.calBatchId = calBatchId;
        this.recordId = recordId;
        this.operationType = operationType;
        this.dataprecisionMap = dataprecisionMap;
        this.isUseOldView = isUseOldView;
        // The user id is read once here, so slips built later carry the user of the creating
        // context.
        this.userId = requestContext.getCurrUserId();
        this.service = service;
        // Starts empty; only repeatReleaseUseOldView adds to it.
        this.salaryFailList = new ArrayList<>(10);
    }

    /**
     * Runs the release and always returns null, because outcomes go to the cache and save messages
     * rather than to the Future. Order: bind the context, get the cache region, load person rows,
     * read the key, then dispatch. An operationType other than "1" or RECOVER builds nothing, and
     * only the fail-list check runs. Any exception reports the whole calList as failed with no
     * slip DTOs.
     */
    @Override
    public String call() throws Exception {
        // 绑定requestContext
        RequestContext.copyAndSet(requestContext);
        String threadName = Thread.currentThread().getName();
        log.info("begin Release call,calBatchId={} ,thread name = {}", calBatchId, threadName);
        // If the region for this recordId is missing, the whole batch is reported as failed and no
        // data is loaded.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", this.recordId));
        if (appCache == null) {
            log.error("get cache error,calBatchId={}", calBatchId);
            salarySlipFail(null);
            return null;
        }
        try {
            // A new ParamObject starts with empty maps, so lookups in a path that never fills a
            // map return null rather than throwing.
            ParamObject paramObject = new ParamObject();
            List<DynamicObject> calPersonInfoArray = getCalPersonData(calList);
            // Person rows keyed by their id; every release path iterates this map, so a requested
            // id with no row is silently absent from the result.
            Map<Long, DynamicObject> calPersonIdToCalPersonMap = findCalPersonByTaskId(calPersonInfoArray);
            paramObject.setCalPersonIdToCalPersonMap(calPersonIdToCalPersonMap);
            //获取key
            this.key = (String) appCache.get(String.format(Locale.ROOT, "cal_key_%s", recordId), String.class);
            // First release: the display-item map and the current view are loaded before the
            // calculation data, because getStructureDTO reads salarySlipView.
            if ("1".equals(operationType)) {
                // 首次发放
                paramObject.setCalPersonIdToSalaryItemIdMap(getNeedShowSalaryItems());
                salarySlipView = getSalarySlipView();
                getDataByCalTable(calTaskInfo.getTaskId(), calPersonInfoArray, paramObject);
                firstRelease(paramObject);
            } else if (RECOVER.equals(operationType)) {
                // With the old view, each person's last slip and its view version drive the
                // rebuild. Otherwise the current view is used but the last slips are still located
                // through getDataByUseOldView.
                if (isUseOldView) {
                    getDataByUseOldView(calList, paramObject);
                    repeatReleaseUseOldView(paramObject);
                } else {
                    paramObject.setCalPersonIdToSalaryItemIdMap(getNeedShowSalaryItems());
                    salarySlipView = getSalarySlipView();
                    getDataByUseOldView(calList, paramObject);
                    repeatReleaseNotUseOldView(paramObject);
                }
            }
            // Persons collected during the old-view re-release are reported here, after the
            // success or failure record for the others has already been sent.
            if (salaryFailList.size() > 0) {
                salarySlipFail(salaryFailList, null);
            }
        } catch (Exception e) {
            // Any failure while loading, building or calling the service ends here and marks every
            // id in calList as failed.
            log.error("Release call fail,calBatchId={},exception:{}", calBatchId, e);
            salarySlipFail(null);
        }
        return null;
    }

    /**
     * Fills the calculation-result and pay-detail maps. Results are queried by each person's
     * calresultid and keyed by calpersonid. Pay details are queried for the task's whole calList,
     * not just the rows passed in. An empty list returns early and leaves the maps as they were,
     * which is empty for a fresh ParamObject.
     */
    private void getDataByCalTable(Long taskId, List<DynamicObject> calPersonInfoArray,
                                   ParamObject paramObject) {
        if (calPersonInfoArray.isEmpty()) {
            return;
        }
        List<Long> calResultIdList = new ArrayList<>(calPersonInfoArray.size());
        for (DynamicObject calPerson : calPersonInfoArray) {
            calResultIdList.add(calPerson.getLong("calresultid"));
        }
        DynamicObject[] calTableInfos = getCalTableData(calResultIdList);
        Map<Long, DynamicObject> calPersonIdToCalTableMap = findCalTableByTaskId(calTableInfos);
        Map<Long, List<DynamicObject>> calPersonIdToDetailMap = findDetailtByTaskId(taskId, calList);
        paramObject.setCalPersonIdToCalTableMap(calPersonIdToCalTableMap);
        paramObject.setCalPersonIdToDetailMap(calPersonIdToDetailMap);
    }

    /**
     * 重新发放时获取数据
     */
    private void getDataByUseOldView(List<Long> calList, ParamObject paramObject) {
        List<DynamicObject> calPersonInfoArray = getCalPersonData(calList);
        List<DynamicObject> calPersonInfoList = new ArrayList<>(calPersonInfoArray.size());
        //仅使用旧薪资条视图
        if (isUseOldView) {
            Map<Long, DynamicObject> calPersonIdToSalarySlipMap = findSalarySlipByTaskIdList(calList);
            for (DynamicObject calPerson : calPersonInfoArray) {
                //如果核算人员信息没编辑，取上次的数据，否则重查
                DynamicObject salarySlipData = calPersonIdToSalarySlipMap.get(calPerson.getLong("id"));
                // A person modified at 10:00 whose slip was sent at 09:00 is reloaded. One
                // modified at 08:00 is not, and its stored salaryslipdata is reused. The
                // comparison expects every person to have a last-version slip in the map.
                if (calPerson.getDate("modifytime").after(salarySlipData.getDate("sendtime"))) {
                    calPersonInfoList.add(calPerson);
                }
            }
            // Several slips can share one view version, so this list may hold duplicates; the IN
            // filter in the view query accepts them.
            List<Long> salaryViewHisList = new ArrayList<>(calPersonIdToSalarySlipMap.size());
            for (DynamicObject dyObj : calPersonIdToSalarySlipMap.values()) {
                salaryViewHisList.add(dyObj.getLong("salaryviewv"));
            }

            Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap = paramObject.getCalPersonIdToSalaryItemIdMap();
            // The item map is created here only when the ParamObject holds none, so the view query
            // below always has a map to add to.
            if (calPersonIdToSalaryItemIdMap == null) {
                calPersonIdToSalaryItemIdMap = new HashMap<>(salaryViewHisList.size());
            }
            Map<Long, DynamicObject> calPersonIdToSalaryViewMap = findSalaryViewHisByTaskIdList(salaryViewHisList, calPersonIdToSalaryItemIdMap);
            paramObject.setCalPersonIdToSalaryViewMap(calPersonIdToSalaryViewMap);
            paramObject.setCalPersonIdToSalaryItemIdMap(calPersonIdToSalaryItemIdMap);
            paramObject.setCalPersonIdToSalarySlipMap(calPersonIdToSalarySlipMap);
        } else {
            calPersonInfoList.addAll(calPersonInfoArray);
        }
        // The filtered list controls only which calculation results are loaded; pay details are
        // still queried for the full calList.
        getDataByCalTable(calTaskInfo.getTaskId(), calPersonInfoList, paramObject);
    }

    /**
     * 获取不受编辑影响的发放数据
     */
    private String getNotEditRepeatData(DynamicObject salarySlipData, Date calTableModifyTime) {
        String structureSalary = null;
        Date sendTime = salarySlipData.getDate("sendtime");
        if (calTableModifyTime == null || calTableModifyTime.before(sendTime)) {
            structureSalary = salarySlipData.getString("salaryslipdata");
        }
        return structureSalary;
    }

    /**
     * 获取重新发放的日期
     */
    private Date getInvalidRepeatDate(DynamicObject salarySlipData, Date calTableModifyTime) {
        if (HIS_TAG.equals(calTaskInfo.getTaskType())) {
            return getSendTime();
        }
        String issend = salarySlipData.getString("issend");
        Date sendTime = salarySlipData.getDate("sendtime");
        Date sendTimeInvalidData ;
        if (INVALID.equals(issend) && (calTableModifyTime == null || calTableModifyTime.before(sendTime))) {
            sendTimeInvalidData = sendTime;
        } else {
            sendTimeInvalidData = new Date();
        }
        return sendTimeInvalidData;
    }

    /**
     * Compares the pay date and today truncated to year and month. A pay date in a later month
     * than today yields today; a pay date in the same or an earlier month yields the pay date
     * itself. A null pay date yields now, and a parse failure falls back to the pay date.
     */
    private Date getSendTime() {
        Date payDate = calTaskInfo.getPayDate();
        Date date = new Date();
        if (payDate == null) {
            return date;
        }
        try {
            if (SWCDateTimeUtils.formatDateToDate(payDate, "yyyy-MM").after(
                    SWCDateTimeUtils.formatDateToDate(date, "yyyy-MM"))) {
                return date;
            } else {
                return payDate;
            }
        } catch (ParseException e) {
            log.info("date error");
        }
        return payDate;
    }

    /**
     * 获取不受编辑影响的发放数据id
     */
    private Long getNotEditRepeatDataSalarySlip(DynamicObject salarySlipData, Date calTableModifyTime) {
        Date sendTime = salarySlipData.getDate("sendtime");
        if (calTableModifyTime == null || calTableModifyTime.before(sendTime)) {
            return salarySlipData.getLong("id");
        }
        return null;
    }

    /**
     * Builds one slip per person from the current view DTO. The plain structure JSON stays on the
     * CalSalarySlipDTO. The per-person encrypted copy and the system-encrypted summary go on the
     * SalaryCalTableDTO. After the cancel check, calendar ids are assigned and the header with all
     * table DTOs is sent in one remote call. Any result other than "success" reports all built
     * slips as failed.
     */
    private void firstRelease(ParamObject paramObject) throws Exception {
        // 信息主实体
        SalarySlipDTO mainSalarySlipDTO = initSalarySlipDTO();

        Map<Long, DynamicObject> calPersonIdToCalPersonMap = paramObject.getCalPersonIdToCalPersonMap();
        List<SalaryCalTableDTO> salaryCalTableDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        for (Map.Entry<Long, DynamicObject> entry : calPersonIdToCalPersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            DynamicObject calPersonInfo = entry.getValue();
            // The result map is keyed by calpersonid and looked up by the person row's id. A
            // missing result gives null, and composeItem then produces no items and a zero pay
            // amount.
            DynamicObject calTableInfo = paramObject.getCalPersonIdToCalTableMap().get(calPersonInfo.getLong("id"));
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            SalaryCalTableDTO salaryCalTableDTO = null;
            // 信息子实体
            Long salaryviewId = salarySlipViewDTO.getSalaryviewId();
            Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
            String caption = salarySlipViewDTO.getCaption();
            String remark = salarySlipViewDTO.getRemark();
            salaryCalTableDTO = setCalPersonValue(calPersonInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
            salarySlipData.setMsgdtos(salarySlipViewDTO.getMsgdtos());

            // Null when the details query matched no rows at all, because findDetailtByTaskId then
            // returns an empty map; pay flows are then left out.
            List<DynamicObject> subDetailList = paramObject.getCalPersonIdToDetailMap().get(calPersonId);

            // 薪资结构-薪酬项目明细实体
            StructureSalaryDTO structureDTO = getStructureDTO(calTableInfo, subDetailList, salarySlipView);
            String structureJsonString = JSON.toJSONString(structureDTO);

            long personId = calPersonInfo.getLong("employee.person.id");
            // The person id and salary file id are the key parameters, so only that person's
            // context can decode this structure.
            String encryptStructureStr = getEncryptString(personId, calPersonInfo.getLong("salaryfile.id"), structureJsonString);
            salaryCalTableDTO.setStructureSumSalary(this.getSysEncryptString(JSON.toJSONString(structureDTO.getSummaryInfoDTO())));
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            salaryCalTableDTOList.add(salaryCalTableDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            // Every slip is marked "0" before the remote call; the result helper below is given
            // the service outcome afterwards.
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);
        }

        // A cancelled batch stops after building: no calendar ids are drawn and the service is not
        // called; isTerminateCal has already reported the failure.
        if (isTerminateCal()) {
            return;
        }
        // Ids are assigned after the loop in one batch, matched to the list by index.
        setSalarySlipId(salaryCalTableDTOList);

        mainSalarySlipDTO.setSalaryCalTableDTOList(salaryCalTableDTOList);

        String result = invokeMService(mainSalarySlipDTO);
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            this.salarySlipSuccess(calSalarySlipDTOList);
        } else {
            this.salarySlipFail(calSalarySlipDTOList);
        }
    }

    /**
     * 受编辑核算结果影响的重新发放
     */
    private void repeatReleaseNotUseOldView(ParamObject paramObject) throws Exception {
        SalarySlipDTO mainSalarySlipDTO = initSalarySlipDTO();

        Map<Long, DynamicObject> calPersonIdToCalPersonMap = paramObject.getCalPersonIdToCalPersonMap();
        List<SalaryCalTableDTO> salaryCalTableDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());

        for (Map.Entry<Long, DynamicObject> entry : calPersonIdToCalPersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            DynamicObject calPersonInfo = entry.getValue();
            DynamicObject calTableInfo = paramObject.getCalPersonIdToCalTableMap().get(calPersonInfo.getLong("id"));
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            // The person row is passed in, and setCalPersonValue reads person and salary file
            // fields from it.
            SalaryCalTableDTO salaryCalTableDTO = getSalaryCalTableNotUseOldView(calPersonInfo, salarySlipData);

            String structureJsonString = null;
            Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
            List<DynamicObject> subDetailList = paramObject.getCalPersonIdToDetailMap().get(calPersonId);
            StructureSalaryDTO structureDTO = getStructureDTO(calTableInfo, subDetailList, salarySlipView);
            structureJsonString = JSON.toJSONString(structureDTO);

            long personId = calPersonInfo.getLong("employee.person.id");
            String encryptStructureStr = getEncryptString(personId, calPersonInfo.getLong("salaryfile.id"), structureJsonString);
            salaryCalTableDTO.setStructureSumSalary(this.getSysEncryptString(JSON.toJSONString(structureDTO.getSummaryInfoDTO())));
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            salaryCalTableDTOList.add(salaryCalTableDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);
        }
        if (isTerminateCal()) {
            return;
        }
        setSalarySlipId(salaryCalTableDTOList);
        mainSalarySlipDTO.setSalaryCalTableDTOList(salaryCalTableDTOList);
        // 调用核心发放服务
        String result = invokeMService(mainSalarySlipDTO);
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            this.salarySlipSuccess(calSalarySlipDTOList);

        } else {
            this.salarySlipFail(calSalarySlipDTOList);
        }
    }

    /**
     * 不受编辑核算结果影响的重新发放
     */
    private void repeatReleaseUseOldView(ParamObject paramObject) throws Exception {

        Map<Long, DynamicObject> calPersonIdToCalPersonMap = paramObject.getCalPersonIdToCalPersonMap();
        List<RepeatSalarySlipDTO> repeatSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        List<CalSalarySlipDTO> calSalarySlipDTOList = new ArrayList<>(calPersonIdToCalPersonMap.size());
        for (Map.Entry<Long, DynamicObject> entry : calPersonIdToCalPersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            DynamicObject calPersonInfo = entry.getValue();
            CalSalarySlipDTO salarySlipData = new CalSalarySlipDTO();
            // Each person is expected to have a last-version slip, whose view version id keys the
            // view map.
            DynamicObject salarySlip = paramObject.getCalPersonIdToSalarySlipMap().get(calPersonId);
            DynamicObject viewObj = paramObject.getCalPersonIdToSalaryViewMap().get(salarySlip.getLong("salaryviewv"));
            SalaryCalTableDTO salaryCalTableDTO = getSalaryCalTableUseOldView(calPersonInfo, salarySlip, salarySlipData, viewObj);
            Long salaryviewvId = salarySlip.getLong("salaryviewv");
            String structureJsonString = getNotEditRepeatData(salarySlip, calPersonInfo.getDate("modifytime"));
            StructureSalaryDTO structureDTO ;
            // Empty means the calculation changed after sending, or the slip held no stored data,
            // so the structure must be rebuilt.
            if (SWCStringUtils.isEmpty(structureJsonString)) {
                DynamicObject calTableInfo = paramObject.getCalPersonIdToCalTableMap().get(calPersonInfo.getLong("id"));
                List<DynamicObject> subDetailList = paramObject.getCalPersonIdToDetailMap().get(calPersonId);
                // Persons that getDataByUseOldView did not reload are missing from the result map,
                // so their result is queried here by their own calresultid.
                if (calTableInfo == null) {
                    // 找不到核算结果，用计算人的核算结果id找
                    Long calResultId = calPersonInfo.getLong("calresultid");
                    DynamicObject[] calTableData = getCalTableData(Collections.singletonList(calResultId));
                    if (calTableData == null || calTableData.length == 0) {
                        salaryFailList.add(calPersonId);
                        continue;
                    }
                    calTableInfo = calTableData[0];
                    // Details are queried again for this one person only when none were loaded.
                    // With no matching rows the result map is empty and the list stays null, so
                    // pay flows are omitted.
                    if (subDetailList == null) {
                        Map<Long, List<DynamicObject>> calPersonIdToDetailMap
                                = findDetailtByTaskId(calTaskInfo.getTaskId(), Collections.singletonList(calPersonId));
                        subDetailList = calPersonIdToDetailMap.get(calPersonId);
                    }
                }
                structureDTO = getStructureDTO(calTableInfo, subDetailList, viewObj);
                structureJsonString = JSON.toJSONString(structureDTO);
            } else {
                // The stored JSON is parsed only to get the summary for system encryption; the
                // stored string is re-encrypted unchanged.
                structureDTO = JSON.parseObject(structureJsonString, StructureSalaryDTO.class);
            }
            long personId = calPersonInfo.getLong("employee.person.id");
            String encryptStructureStr = getEncryptString(personId, calPersonInfo.getLong("salaryfile.id"), structureJsonString);
            salaryCalTableDTO.setStructureSumSalary(this.getSysEncryptString(JSON.toJSONString(structureDTO.getSummaryInfoDTO())));
            salaryCalTableDTO.setStructureSalary(encryptStructureStr);
            RepeatSalarySlipDTO repeatSalarySlipDTO = getRepeatSalarySlipDTO(salarySlip, viewObj);
            repeatSalarySlipDTO.setSalaryCalTableDTO(salaryCalTableDTO);
            // The send time is chosen per slip: it is kept for unchanged invalid slips and is
            // otherwise now, or the history send time for history tasks.
            repeatSalarySlipDTO.setSendTime(getInvalidRepeatDate(salarySlip, calPersonInfo.getDate("modifytime")));
            repeatSalarySlipDTOList.add(repeatSalarySlipDTO);
            salarySlipData.setStructureJsonString(structureJsonString);
            salarySlipData.setIssend("0");
            calSalarySlipDTOList.add(salarySlipData);

        }

        if (isTerminateCal()) {
            return;
        }
        // Calendar ids are drawn only after the cancel check, matched by index to the repeat list.
        setRepeatSalarySlipId(repeatSalarySlipDTOList);

        // 调用核心发放重发服务
        String result = invokeRepeatService(repeatSalarySlipDTOList);
        CalSalarySlipUtils.setCalSalarySlipList(result, calSalarySlipDTOList, "1");
        if ("success".equals(result)) {
            this.salarySlipSuccess(calSalarySlipDTOList);
        } else {
            this.salarySlipFail(calSalarySlipDTOList);
        }
    }

    /**
     * Draws one block of ids from the hspp_salarycalendar sequence sized to the list and assigns
     * them in list order; an empty list requests zero ids.
     */
    private void setSalarySlipId(List<SalaryCalTableDTO> salaryCalTableList) {
        long[] calendarIds = DB.genLongIds("hspp_salarycalendar", salaryCalTableList.size());
        for (int index = 0; index < salaryCalTableList.size(); index++) {
            SalaryCalTableDTO salaryCalTable = salaryCalTableList.get(index);
            salaryCalTable.setSalarySlipCalendarId(calendarIds[index]);
        }
    }

    /**
     * Same as setSalarySlipId, but the id is set on the table DTO nested in each repeat DTO.
     */
    private void setRepeatSalarySlipId(List<RepeatSalarySlipDTO> repeatSalarySlipDTOList) {
        long[] calendarIds = DB.genLongIds("hspp_salarycalendar", repeatSalarySlipDTOList.size());
        for (int index = 0; index < repeatSalarySlipDTOList.size(); index++) {
            RepeatSalarySlipDTO salaryCalTable = repeatSalarySlipDTOList.get(index);
            salaryCalTable.getSalaryCalTableDTO().setSalarySlipCalendarId(calendarIds[index]);
        }
    }

    /**
     * Builds the items and summary through composeItem and sets the pay amount and calculation
     * currency. Pay flows are added only when details exist and the given view shows them. If any
     * detail requires a bank card but has none, all flows collected so far are cleared and the
     * loop stops. With details A (ready) and B (card required, card id 0), A is added, then the
     * list is emptied, so the slip shows no flows.
     */
    private StructureSalaryDTO getStructureDTO(DynamicObject calTableInfo, List<DynamicObject> subDetailList, DynamicObject salarySlipView) {
        List<SalaryItemInfoDTO> salaryItemInfoDTOList = new ArrayList<>();
        SummaryInfoDTO summaryInfoDTO = new SummaryInfoDTO();
        List<IssueFlowInfoDTO> issueFlowInfoDTOList = new ArrayList<>();
        Long calCurrencyId = calTaskInfo.getCalCurrencyId();
        BigDecimal allCalAmount = composeItem(salaryItemInfoDTOList, calTableInfo, summaryInfoDTO);
        // The pay amount is the unrounded sum that composeItem returns, written as a plain decimal
        // string.
        summaryInfoDTO.setPayAmount(allCalAmount.toString()).setCalCurrencyId(calCurrencyId);
        if (subDetailList != null) {
            if (salarySlipView.getBoolean("isshowpayflow")) {
                for (DynamicObject subDetailObject : subDetailList) {
                    //要求必须存银行卡并且没有银行卡
                    if (subDetailObject.getBoolean("ismustbankcard") && subDetailObject.getLong("perbankcard.id") == 0) {
                        issueFlowInfoDTOList.clear();
                        break;
                    }
                    setPayDetailValue(issueFlowInfoDTOList, subDetailObject);
                }
            }
        }
        // 设置薪资结构-薪酬项目明细实体信息
        StructureSalaryDTO structureSalaryDTO = new StructureSalaryDTO();
        structureSalaryDTO.setSalaryItemInfoDTOList(salaryItemInfoDTOList)
                .setSummaryInfoDTO(summaryInfoDTO).setIssueFlowInfoDTOList(issueFlowInfoDTOList);
        return structureSalaryDTO;
    }

    /**
     * 受编辑核算结果影响
     */
    private SalaryCalTableDTO getSalaryCalTableNotUseOldView(DynamicObject calTableInfo, CalSalarySlipDTO salarySlipData) {
        // 信息子实体
        Long salaryviewId = salarySlipViewDTO.getSalaryviewId();
        Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        String caption = salarySlipViewDTO.getCaption();
        String remark = salarySlipViewDTO.getRemark();
        salarySlipData.setMsgdtos(salarySlipViewDTO.getMsgdtos());
        return setCalPersonValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
    }
    /**
     * 不受编辑核算结果影响
     */
    private SalaryCalTableDTO getSalaryCalTableUseOldView(DynamicObject calTableInfo, DynamicObject salarySlip,
                                                          CalSalarySlipDTO salarySlipData, DynamicObject viewObj) {
        // 信息子实体
        Long salaryviewId = salarySlip.getLong("salaryview.id");
        Long salaryviewvId = salarySlip.getLong("salaryviewv");
        String caption = salarySlip.getString("caption");
        String remark = salarySlip.getString("remark");
        salarySlipData.setMsgdtos(getMsgdtos(viewObj));
        // 判断重新计算结果是否为无效薪资条
        Long id = getNotEditRepeatDataSalarySlip(salarySlip, calTableInfo.getDate("modifytime"));
        if (id != null) {
            salarySlipData.setPrimaryKey(id);
            salarySlipData.setUpdate(Boolean.TRUE);
            String issend = salarySlip.getString("issend");
            if (INVALID.equals(issend)) {
                salarySlipData.setInvalidNotEdit(Boolean.TRUE);
            }
        }
        return setCalPersonValue(calTableInfo, salaryviewId, salaryviewvId, caption, remark, salarySlipData);
    }

    /**
     * 从薪资条视图中获取通知内容和通知渠道
     */
    private List<CalSalarySlipMSGDTO> getMsgdtos(DynamicObject viewObj) {
        List<CalSalarySlipMSGDTO> msgdtos = new ArrayList<>(10);
        boolean ispushnotify = viewObj.getBoolean("ispushnotify");
        if (ispushnotify) {
            List<Long> msgIds = new ArrayList<>();
            DynamicObjectCollection msgs = viewObj.getDynamicObjectCollection("msgtemplate");
            for (DynamicObject msg : msgs) {
                Long id = msg.getLong("fbasedataid_id");
                msgIds.add(id);
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("msg_template");
            QFilter filter = new QFilter("id", "in", msgIds);
            DynamicObject[] query = helper.query("msgchannel,msgscenevalue", new QFilter[]{filter});
            for (DynamicObject msg : query) {
                String channel = msg.getString("msgchannel");
                String msgscene = "hsas_releasesalaryslip";
                CalSalarySlipMSGDTO msgdto = new CalSalarySlipMSGDTO();
                msgdto.setNotifyType(channel);
                msgdto.setTplScenel(msgscene);
                msgdtos.add(msgdto);
            }
        }
        return msgdtos;
    }

    /**
     * 不受编辑核算结果影响
     */
    private RepeatSalarySlipDTO getRepeatSalarySlipDTO(DynamicObject salarySlip, DynamicObject viewObj) {
        RepeatSalarySlipDTO salarySlipDTO = new RepeatSalarySlipDTO();
        // 信息子实体
        Long salaryviewId = salarySlip.getLong("salaryview.id");
        Long salaryviewvId = salarySlip.getLong("salaryviewv");
        String caption = salarySlip.getString("caption");
        String remark = salarySlip.getString("remark");
        int invalidDay = viewObj.getInt("validduration");
        if (viewObj.getBoolean("isunlimited")) {
            invalidDay = -1;
        }
        Date invalidTime = getInvalidDate(invalidDay);

        salarySlipDTO.setSalaryViewId(salaryviewId).setSalaryViewVId(salaryviewvId).setCaption(caption).setRemark(remark)
                .setEncryptLevel(salarySlipViewDTO.getEncryptLevel().getCode()).setEncryptType(salarySlipViewDTO.getEncryptType().getCode())
                .setInvalidTime(invalidTime).setCurrUserId(userId).setSalarySlipSumViewList(calTaskInfo.getSalarySlipSumViewList())
                .setEncryptId(service.getEncryptId()).setSecretkeyId(service.getSecretKeyId());
        return salarySlipDTO;
    }

    /**
     * Loads calculation results by id with their entry rows; composeItem reads the item, amount,
     * text, number, date, null flag and proration index of each entry.
     */
    private DynamicObject[] getCalTableData(List<Long> calList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", "in", calList);
        DynamicObject[] dynamicObjects = calTableHelper.query(
                "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,"
                        + "hsas_caltableentry.numvalue,hsas_caltableentry.datevalue,hsas_caltableentry.isnull,hsas_caltableentry.slprorationindex", new QFilter[]{filter});
        return dynamicObjects;
    }
    //获取视图
    private DynamicObject getSalarySlipView() {
        QFilter filter = new QFilter("id", "in", salarySlipViewDTO.getSalaryviewvId());
        SWCDataServiceHelper viewHisHelper = new SWCDataServiceHelper("hsbs_salaryslipview");
        return viewHisHelper.queryOne("id,isshowpayflow", new QFilter[]{filter});
    }

    /**
     * Loads the person fields used later: person and salary file ids for keys, modifytime for edit
     * checks, and calresultid for result lookup. The returned list wraps the array and has a fixed
     * size.
     */
    private List<DynamicObject> getCalPersonData(List<Long> calList) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calList);
        DynamicObject[] dynamicObjects = calTableHelper.query("id,employee.person.id,salarystatus,salaryfile.id," +
                "salaryfilev.id,modifytime,calresultid", new QFilter[]{filter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * Header for first release and current-view re-release, built from the current view DTO. The
     * send time is now, unless the task type is HIS_TAG, in which case getSendTime() is used.
     */
    private SalarySlipDTO initSalarySlipDTO() {
        // 信息主实体
        long salaryviewId = salarySlipViewDTO.getSalaryviewId();
        long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        String caption = salarySlipViewDTO.getCaption();
        String remark = salarySlipViewDTO.getRemark();
        String encryptLevel = salarySlipViewDTO.getEncryptLevel().getCode();
        String encryptType = salarySlipViewDTO.getEncryptType().getCode();
        Date invalidTime = salarySlipViewDTO.getInvalidTime();
        Long currUserId  = userId;
        Date sendTime = HIS_TAG.equals(calTaskInfo.getTaskType()) ? getSendTime() : new Date();
        SalarySlipDTO mainSalarySlipDTO = new SalarySlipDTO();
        mainSalarySlipDTO.setSalaryViewId(salaryviewId).setSalaryViewVId(salaryviewvId).setCaption(caption)
                .setRemark(remark).setEncryptLevel(encryptLevel).setEncryptType(encryptType).setInvalidTime(invalidTime)
                .setSendTime(sendTime).setCurrUserId(currUserId).setSalarySlipSumViewList(calTaskInfo.getSalarySlipSumViewList())
                .setEncryptId(service.getEncryptId()).setSecretkeyId(service.getSecretKeyId());
        return mainSalarySlipDTO;
    }

    /**
     * Keys calculation results by calpersonid; if two results share a person, the later one in the
     * array wins.
     */
    private Map<Long, DynamicObject> findCalTableByTaskId(DynamicObject[] calList) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(calList.length);
        for (DynamicObject dynamicObject : calList) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            resultMap.put(calPersonId, dynamicObject);
        }
        return resultMap;
    }

    /**
     * Keys person rows by their own id; duplicate ids keep the last row.
     */
    private Map<Long, DynamicObject> findCalPersonByTaskId(List<DynamicObject> calList) {
        Map<Long, DynamicObject> resultMap = new HashMap<>(calList.size());
        for (DynamicObject dynamicObject : calList) {
            Long calPersonId = dynamicObject.getLong("id");
            resultMap.put(calPersonId, dynamicObject);
        }
        return resultMap;
    }

    /**
     * Groups the task's non-abandoned pay details by calpersonid. When at least one row matches,
     * every requested id gets a list, empty if it had no rows. When no row matches, the map is
     * empty. For ids [1, 2] with rows only for 1, the result is {1: rows, 2: []}.
     */
    private Map<Long, List<DynamicObject>> findDetailtByTaskId(Long taskId, List<Long> calList) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and(new QFilter("calpersonid", "in", calList));
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] detailObjects = detailHelper.query(
                "calpersonid,salaryitem.id,calcurrency.id,calamount,paytype,payamount,paycurrency.id,paycurrency.amtprecision,ismustbankcard,salaryitem.dataprecision,perbankcard",
                new QFilter[]{filter});
        Map<Long, List<DynamicObject>> resultMap = new HashMap<>(calList.size());
        if (detailObjects.length > 0) {
            Map<Long, List<DynamicObject>> detailsMap = new HashMap<>(detailObjects.length);
            for (DynamicObject detail : detailObjects) {
                Long calPersonId = detail.getLong("calpersonid");
                List<DynamicObject> list = detailsMap.getOrDefault(calPersonId, new ArrayList<>(10));
                list.add(detail);
                detailsMap.put(calPersonId, list);
            }
            for (Long calPersonId : calList) {
                List<DynamicObject> detailObjct = detailsMap.get(calPersonId);
                List<DynamicObject> detailList;
                if (detailObjct != null) {
                    detailList = detailObjct;
                } else {
                    detailList = new ArrayList<>(10);
                }
                resultMap.put(calPersonId, detailList);
            }
        }
        return resultMap;
    }

    /**
     * 获取上次发放的薪资条信息
     */
    private Map<Long, DynamicObject> findSalarySlipByTaskIdList(List<Long> calIdList) {
        Map<Long, DynamicObject> calPersonIdToSalarySlipMap = new HashMap<>(calIdList.size());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        QFilter filter = new QFilter("calpersonid", "in", calIdList);
        filter.and(new QFilter("islastversion", "=", "1"));
        DynamicObject[] arrays = helper.query("id,calpersonid,salaryview,salaryviewv,caption,remark,sendtime,encryptlevel,encrypttype,"
                + "issend,salaryslipdata,modifier,modifytime", new QFilter[]{filter}, "calpersonid asc,sendtime asc");
        for (DynamicObject dynamicObject : arrays) {
            Long calPersonId = dynamicObject.getLong("calpersonid");
            calPersonIdToSalarySlipMap.put(calPersonId, dynamicObject);
        }
        return calPersonIdToSalarySlipMap;
    }

    /**
     * 获取上次发放的薪资条视图信息
     * 并获取要显示的薪酬项目
     */
    private Map<Long, DynamicObject> findSalaryViewHisByTaskIdList(List<Long> viewHisIds, Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap) {
        Map<Long, DynamicObject> calPersonIdToSalaryViewMap = new HashMap<>(viewHisIds.size());
        QFilter filter = new QFilter("id", "in", viewHisIds);
        SWCDataServiceHelper viewHisHelper = new SWCDataServiceHelper("hsbs_salaryslipview");
        DynamicObject[] arrays = viewHisHelper.query("id,validduration,isunlimited,salaryitem,ispushnotify,msgtemplate,isshowpayflow",
                new QFilter[]{filter});

        for (DynamicObject dynamicObject : arrays) {
            Long salaryViewId = dynamicObject.getLong("id");
            calPersonIdToSalaryViewMap.put(salaryViewId, dynamicObject);
            Set<Long> needShowSalaryItems = getNeedShowSalaryItems(dynamicObject);
            calPersonIdToSalaryItemIdMap.put(salaryViewId, needShowSalaryItems);
        }
        return calPersonIdToSalaryViewMap;
    }

    /**
     * Fills the slip DTO and returns a matching table DTO. An existing primary key is kept, which
     * is the update case; otherwise a new hsas_salaryslip id is drawn. Person and calculation
     * person ids are always set. Slips flagged as updates keep their other fields, and all others
     * get file, period, view and encryption data. The table DTO always receives all these values.
     */
    private SalaryCalTableDTO setCalPersonValue(DynamicObject calPersonObject, Long salaryviewId, Long salaryviewvId,
                                                String caption, String remark, CalSalarySlipDTO salarySlipData) {
        SalaryCalTableDTO salaryCalTableDTO = new SalaryCalTableDTO();
        long primaryKey = salarySlipData.getPrimaryKey() == null ? getEntityPrimaryKey("hsas_salaryslip")
                : salarySlipData.getPrimaryKey();
        long personId = calPersonObject.getLong("employee.person.id");
        long salaryfileId = calPersonObject.getLong("salaryfile.id");
        long salaryfilevId = calPersonObject.getLong("salaryfilev.id");
        Date payrolldate = calTaskInfo.getPayrollDate();
        long calcount = calTaskInfo.getCalCount();
        Date startdate = calTaskInfo.getStartDate();
        Date enddate = calTaskInfo.getEndDate();
        Date payDate = calTaskInfo.getPayDate();
        salarySlipData.setPersonId(personId);
        salarySlipData.setCalpersonId(calPersonObject.getLong("id"));
        if (salarySlipData.getUpdate() == null || !salarySlipData.getUpdate()) {
            salarySlipData.setUpdate(Boolean.FALSE);
            salarySlipData.setPrimaryKey(primaryKey);
            salarySlipData.setSalaryfileId(salaryfileId);
            salarySlipData.setSalaryfilevId(salaryfilevId);
            salarySlipData.setPayrolldate(payrolldate);
            salarySlipData.setCalcount(calcount);
            salarySlipData.setStartdate(startdate);
            salarySlipData.setEnddate(enddate);
            salarySlipData.setCaption(caption);
            salarySlipData.setRemark(remark);
            salarySlipData.setSalaryviewId(salaryviewId);
            salarySlipData.setSalaryviewvId(salaryviewvId);
            salarySlipData.setEncryptLevel(salarySlipViewDTO.getEncryptLevel().getCode());
            salarySlipData.setEncryptType(salarySlipViewDTO.getEncryptType().getCode());
            salarySlipData.setCaltableId(calPersonObject.getLong("calresultid"));
            salarySlipData.setLastVersion(Boolean.TRUE);
        }

        salaryCalTableDTO.setSlipId(primaryKey).setPersonId(personId).setSalaryFileId(salaryfileId).setSalaryFileVId(salaryfilevId)
                .setPayRollDate(payrolldate).setCalCount(calcount).setStartDate(startdate).setEndDate(enddate)
                .setPayrollgroupId(calTaskInfo.getPayrollgroupId()).setPayDate(payDate);
        return salaryCalTableDTO;
    }

    private long getEntityPrimaryKey(String entityName) {
        return ORM.create().genLongId(entityName);
    }

    /**
     * Turns each main entry of the calculation result into an item DTO and returns the sum of the
     * raw amounts of pay items. Entries with a non-zero proration index are skipped. Amounts are
     * floored to the currency scale, and numbers to the item's precision scale. For an amount of
     * 1234.567 at scale 2, the item shows "1234.56", but 1234.567 is added to the total. A null
     * result returns zero and adds nothing.
     */
    private BigDecimal composeItem(List<SalaryItemInfoDTO> salaryItemInfoDTOList, DynamicObject calTableObject,
                                   SummaryInfoDTO summaryInfoDTO) {
        //实发合计，只包含发放的薪酬项目
        BigDecimal allCalAmount = BigDecimal.ZERO;
        if (calTableObject == null) {
            return allCalAmount;
        }
        // 将核算结果明细中的数据一条一条放到薪资结构-薪酬项目明细，并顺便计算实发合计、总收入、实发工资
        DynamicObjectCollection calTableEntryColl = calTableObject.getDynamicObjectCollection("hsas_caltableentry");
        for (DynamicObject dynamicObject : calTableEntryColl) {
            // Only rows with proration index 0 are used, so prorated splits of an item are not
            // listed or totalled twice.
            if (dynamicObject.getInt("slprorationindex") != 0) {
                continue;
            }
            Integer scaleInteger = dataprecisionMap.get(dynamicObject.getLong("salaryitem.dataprecision.id"));
            int scale = scaleInteger == null ? 0 : scaleInteger;
            Integer calCurrencyScale = calTaskInfo.getCalCurrencyScale();
            long salaryItemId = dynamicObject.getLong("salaryitem.id");
            BigDecimal calamount = dynamicObject.getBigDecimal("calamountvalue");
            SalaryItemInfoDTO salaryItemInfoDTO = new SalaryItemInfoDTO();
            salaryItemInfoDTO.setSalaryItemId(salaryItemId).setCalCurrencyId(calTaskInfo.getCalCurrencyId())
                    .setCalAmount(setBigDecimalScale(calamount, calCurrencyScale))
                    .setTextValue(dynamicObject.getString("textvalue"))
                    .setNumValue(setBigDecimalScale(dynamicObject.getBigDecimal("numvalue"), scale))
                    .setDateValue(dynamicObject.getDate("datevalue") == null ? ""
                            : SWCDateTimeUtils.format(dynamicObject.getDate("datevalue"), "yyyy-MM-dd"))
                    .setBoolValue(dynamicObject.getString("textvalue")).setNull(dynamicObject.getBoolean("isnull"));
            salaryItemInfoDTOList.add(salaryItemInfoDTO);
            if (calTaskInfo.getPayItemIdSet().contains(salaryItemId)) {
                allCalAmount = allCalAmount.add(calamount);
            }
            if (calTaskInfo.getTotalSalaryItemId().equals(salaryItemId)) {
                // Total and net salary are taken from their configured items and floored to the
                // currency scale; if neither item is present, the summary keeps its defaults.
                summaryInfoDTO.setTotalSalary(calamount.setScale(calCurrencyScale, BigDecimal.ROUND_FLOOR));
            }
            if (calTaskInfo.getNetSalaryItemId().equals(salaryItemId)) {
                summaryInfoDTO.setNetSalary(calamount.setScale(calCurrencyScale, BigDecimal.ROUND_FLOOR));
            }
        }
        return allCalAmount;
    }

    /**
     * Loads the full current view version and returns a one-entry map from its id to the item ids
     * it displays.
     */
    private Map<Long, Set<Long>> getNeedShowSalaryItems() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryslipview");
        Long salaryviewvId = salarySlipViewDTO.getSalaryviewvId();
        DynamicObject slipViewv = helper.queryOne(salaryviewvId);
        Set<Long> salaryItems = getNeedShowSalaryItems(slipViewv);
        Map<Long, Set<Long>> map = new HashMap<>(1);
        map.put(salaryviewvId, salaryItems);
        return map;
    }

    /**
     * Collects the salary item ids from every sub-entry of every entry; the set removes
     * duplicates, and a view with no entries gives an empty set.
     */
    private Set<Long> getNeedShowSalaryItems(DynamicObject slipViewv) {
        Set<Long> salaryItems = new HashSet<>(16);
        DynamicObjectCollection entryEntitys = slipViewv.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryEntity : entryEntitys) {
            DynamicObjectCollection subEntryEntitys = entryEntity.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntryEntity : subEntryEntitys) {
                Long itemId = subEntryEntity.getLong("salaryitem.id");
                salaryItems.add(itemId);
            }
        }
        return salaryItems;
    }

    /**
     * True when the id is in the given set.
     */
    private boolean checkSalaryItemIsNeedShow(Set<Long> salaryItemIds, Long salaryItemId) {
        return salaryItemIds.contains(salaryItemId);
    }

    /**
     * Calls releaseSalary on the hspp IHSPPService with the header DTO and returns its string
     * result, which callers compare to "success". The result is logged at error level, including
     * on success.
     */
    private String invokeMService(SalarySlipDTO mainSalarySlipDTO)  {
        String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "releaseSalary",
                new Object[]{mainSalarySlipDTO});
        log.error("batch：{} hspp status:{}", calBatchId, resultString);
        return resultString;
    }

    /**
     * Calls repeatReleaseSalary with the whole repeat list as its single argument; callers treat
     * "success" as the only success value.
     */
    private String invokeRepeatService(List<RepeatSalarySlipDTO> repeatSalarySlipDTOList) {
        String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService",
                "repeatReleaseSalary", new Object[]{repeatSalarySlipDTOList});
        log.error("batch：{},hspp status:{}", calBatchId, resultString);
        return resultString;
    }

    /**
     * ROUND_FLOOR rounds toward negative infinity: 1.009 at scale 2 becomes "1.00" and -1.001
     * becomes "-1.01". A null value throws.
     */
    private String setBigDecimalScale(BigDecimal bigDecimal, int scale) {
        return bigDecimal.setScale(scale, BigDecimal.ROUND_FLOOR).toString();
    }

    /**
     * Adds one pay flow. The pay amount is floored to the pay currency's precision, and the bank
     * account fields come from the referenced personal bank card.
     */
    private void setPayDetailValue(List<IssueFlowInfoDTO> issueFlowInfoDTOList, DynamicObject subDetailObject) {
        int scale = subDetailObject.getInt("paycurrency.amtprecision");
        IssueFlowInfoDTO issueFlowInfoDTO = new IssueFlowInfoDTO();
        issueFlowInfoDTO.setPayType(subDetailObject.getLong("paytype.id"))
                .setMustBankCard(subDetailObject.getBoolean("ismustbankcard"))
                .setPayAmount(setBigDecimalScale(subDetailObject.getBigDecimal("payamount"), scale))
                .setPayCurrencyId(subDetailObject.getLong("paycurrency.id"))
                .setPayRollacrelId(subDetailObject.getLong("perbankcard.accountrelation.id"))
                .setBeBankId(subDetailObject.getLong("perbankcard.bankdeposit.id"))
                .setBankAccount(subDetailObject.getString("perbankcard.bankcardnum"))
                .setReceiverName(subDetailObject.getString("perbankcard.username"));
        issueFlowInfoDTOList.add(issueFlowInfoDTO);
    }

    /**
     * Encrypts with the person id and the salary file id as key parameters, in that order.
     */
    private String getEncryptString(long personId, long salaryfileId, String str) throws Exception {
        // 以人员id和薪资档案id为密钥参数加密
        List<String> secretKeyList = new ArrayList<>(10);
        secretKeyList.add(String.valueOf(personId));
        secretKeyList.add(String.valueOf(salaryfileId));
        String result = service.encode(secretKeyList, str);
        return result;
    }

    /**
     * 系统加密
     */
    private String getSysEncryptString(String str) {
        String result = service.encode(str);
        return result;
    }

    /**
     * 获取失效时间
     */
    private Date getInvalidDate(int invalidDay) {
        if (invalidDay == -1) {
            String dataString = "2099-12-31 23:59:59";
            try {
                return SWCDateTimeUtils.parseDate(dataString);
            } catch (ParseException e) {
                log.error("datetime convert error");
                salarySlipFail(null);
            }
        }
        return SWCDateTimeUtils.addDay(new Date(), invalidDay);
    }

    /**
     * 判断本次的核算是否已经被终止
     */
    private boolean isTerminateCal() {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", this.recordId));
        Boolean isCancel = (Boolean) appCache.get(String.format(Locale.ROOT, "isCancel_%s", this.recordId), Boolean.class);
        if (isCancel != null && isCancel) {
            salarySlipFail(null);
            return true;
        }
        return false;
    }
    /**
     * 核算失败
     */
    private void salarySlipFail(List<CalSalarySlipDTO> calSalarySlipDTOList) {
        this.salarySlipFail(calList, calSalarySlipDTOList);
    }

    /**
     * Builds a failed record for the given ids with any slip DTOs, which may be null, and stores
     * it under a new random key. It then sends a save message naming the recordId and that key.
     * The random key lets several records, such as the main result and the skipped persons, exist
     * side by side for one run.
     */
    private void salarySlipFail(List<Long> calList, List<CalSalarySlipDTO> calSalarySlipDTOList) {
        log.info("exception calSalary,calBatchId = {}", this.calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", this.recordId));
        List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASEFAILED.getCode(),
                calList);
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(this.recordId, this.calTaskInfo.getTaskId(), this.calBatchId,
                this.operationType, list, calSalarySlipDTOList);
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s",UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(this.recordId, resultKey);
    }

    /**
     * 核算成功
     */
    private void salarySlipSuccess(List<CalSalarySlipDTO> calSalarySlipList) {
        log.info("success calSalary,calBatchId = {}", this.calBatchId);
        if (calSalarySlipList.isEmpty()) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", this.recordId));
        List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(),
                calSalarySlipList.stream().map(CalSalarySlipDTO::getCalpersonId).collect(Collectors.toList()));
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(this.recordId, this.calTaskInfo.getTaskId(), this.calBatchId,
                this.operationType, list, calSalarySlipList);
        String resultKey = String.format(Locale.ROOT, "calbatch_result_%s",UUID.randomUUID().toString());
        appCache.put(resultKey, recordDTO);
        CalSalarySlipUtils.sendSaveMessage(this.recordId, resultKey);
    }

    /**
     * 参数传递用
     */
    static class ParamObject {
        private Map<Long, DynamicObject> calPersonIdToCalPersonMap = new HashMap<>(16);
        private Map<Long, DynamicObject> calPersonIdToCalTableMap = new HashMap<>(16);
        private Map<Long, List<DynamicObject>> calPersonIdToDetailMap = new HashMap<>(16);
        /**
         * Keyed by calculation person id, holding each person's last-version slip.
         */
        private Map<Long, DynamicObject> calPersonIdToSalarySlipMap = new HashMap<>(16);
        /**
         * Keyed by view version id, even though its name says calculation person id.
         */
        private Map<Long, DynamicObject> calPersonIdToSalaryViewMap = new HashMap<>(16);
        /**
         * Keyed by view version id; it maps each version to the salary item ids it displays.
         */
        private Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap = new HashMap<>(16);

        public ParamObject() {
        }

        public Map<Long, DynamicObject> getCalPersonIdToCalPersonMap() {
            return calPersonIdToCalPersonMap;
        }

        public void setCalPersonIdToCalPersonMap(Map<Long, DynamicObject> calPersonIdToCalPersonMap) {
            this.calPersonIdToCalPersonMap = calPersonIdToCalPersonMap;
        }

        private Map<Long, DynamicObject> getCalPersonIdToCalTableMap() {
            return calPersonIdToCalTableMap;
        }

        private void setCalPersonIdToCalTableMap(Map<Long, DynamicObject> calPersonIdToCalTableMap) {
            this.calPersonIdToCalTableMap = calPersonIdToCalTableMap;
        }

        private Map<Long, List<DynamicObject>> getCalPersonIdToDetailMap() {
            return calPersonIdToDetailMap;
        }

        private void setCalPersonIdToDetailMap(Map<Long, List<DynamicObject>> calPersonIdToDetailMap) {
            this.calPersonIdToDetailMap = calPersonIdToDetailMap;
        }

        private Map<Long, DynamicObject> getCalPersonIdToSalarySlipMap() {
            return calPersonIdToSalarySlipMap;
        }

        private void setCalPersonIdToSalarySlipMap(Map<Long, DynamicObject> calPersonIdToSalarySlipMap) {
            this.calPersonIdToSalarySlipMap = calPersonIdToSalarySlipMap;
        }

        private Map<Long, DynamicObject> getCalPersonIdToSalaryViewMap() {
            return calPersonIdToSalaryViewMap;
        }

        private void setCalPersonIdToSalaryViewMap(Map<Long, DynamicObject> calPersonIdToSalaryViewMap) {
            this.calPersonIdToSalaryViewMap = calPersonIdToSalaryViewMap;
        }

        public Map<Long, Set<Long>> getCalPersonIdToSalaryItemIdMap() {
            return calPersonIdToSalaryItemIdMap;
        }

        public void setCalPersonIdToSalaryItemIdMap(Map<Long, Set<Long>> calPersonIdToSalaryItemIdMap) {
            this.calPersonIdToSalaryItemIdMap = calPersonIdToSalaryItemIdMap;
        }
    }

}
